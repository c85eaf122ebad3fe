-- The fault-code database (version Global.DB1_VERSION). DatabaseHelper.updateDataBase runs it one
-- statement at a time: a statement ends with the line that ends in ";", and "--" lines are skipped.
-- dtc: one row per code and brand. MARKA_ID '0' is the generic row. DTC is the 5-character code,
-- VARIANT the 2-digit sub code ('00' for none) and DTC_FULL both as "C0035 13".
DROP TABLE IF EXISTS dtc;
CREATE TABLE dtc (MARKA_ID TEXT, DTC TEXT, VARIANT TEXT, DTC_FULL TEXT, DETAY_TR TEXT, DETAY_EN TEXT, DETAY_DE TEXT, DETAY_RU TEXT, DETAY_FR TEXT);
INSERT INTO dtc VALUES
('0', 'P0000', '00', 'P0000 00', 'Arıza kodu yok', 'No fault code', 'Kein Fehlercode', 'Нет кода неисправности', 'Aucun code défaut'),
('0', 'P0100', '00', 'P0100 00', 'Kütle veya Hacim Hava Akışı Devresi Arızası', 'Mass or Volume Air Flow Circuit Malfunction', 'Luftmassen- oder Luftmengenmesser, Stromkreis Fehlfunktion', 'Неисправность цепи датчика массового или объемного расхода воздуха', 'Dysfonctionnement du circuit du débitmètre d''air'),
('0', 'P0133', '00', 'P0133 00', 'O2 Sensörü Devresi Yavaş Tepki (Sıra 1 Sensör 1)', 'O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)', 'Lambdasonde, Stromkreis langsame Reaktion (Bank 1 Sonde 1)', 'Медленный отклик цепи датчика O2 (ряд 1, датчик 1)', 'Réponse lente du circuit de la sonde O2 (rangée 1 capteur 1)'),
('0', 'P0300', '00', 'P0300 00', 'Rastgele/Çoklu Silindir Ateşleme Hatası Algılandı', 'Random/Multiple Cylinder Misfire Detected', 'Zufällige/mehrfache Verbrennungsaussetzer erkannt', 'Обнаружены случайные/множественные пропуски зажигания', 'Ratés d''allumage aléatoires/multiples détectés'),
('0', 'P0420', '00', 'P0420 00', 'Katalizör Sistemi Verimi Eşik Değerin Altında (Sıra 1)', 'Catalyst System Efficiency Below Threshold (Bank 1)', 'Katalysatorsystem, Wirkungsgrad unter Schwellenwert (Bank 1)', 'Эффективность каталитического нейтрализатора ниже порога (ряд 1)', 'Efficacité du catalyseur inférieure au seuil (rangée 1)'),
('0', 'C0035', '00', 'C0035 00', 'Sol Ön Tekerlek Hız Sensörü Devresi', 'Left Front Wheel Speed Sensor Circuit', 'Raddrehzahlsensor vorne links, Stromkreis', 'Цепь датчика скорости левого переднего колеса', 'Circuit du capteur de vitesse de roue avant gauche'),
('0', 'B1000', '00', 'B1000 00', 'ECU Arızası', 'ECU Malfunction', 'Steuergerät Fehlfunktion', 'Неисправность ЭБУ', 'Dysfonctionnement du calculateur'),
('0', 'U0100', '00', 'U0100 00', 'ECM/PCM "A" ile İletişim Kaybı', 'Lost Communication With ECM/PCM "A"', 'Keine Kommunikation mit ECM/PCM "A"', 'Потеря связи с ECM/PCM "A"', 'Perte de communication avec l''ECM/PCM "A"'),
('1', 'P0300', '00', 'P0300 00', 'Birden fazla silindir: ateşleme hatası algılandı', 'Several cylinders: misfire detected', 'Mehrere Zylinder: Verbrennungsaussetzer erkannt', 'Несколько цилиндров: обнаружены пропуски зажигания', 'Plusieurs cylindres : ratés d''allumage détectés'),
('1', 'C0035', '13', 'C0035 13', 'Sol ön tekerlek hız sensörü: devre açık', 'Left front wheel speed sensor: circuit open', 'Raddrehzahlsensor vorne links: Unterbrechung', 'Датчик скорости левого переднего колеса: обрыв цепи', 'Capteur de vitesse de roue avant gauche : circuit ouvert'),
('1', 'C0035', '29', 'C0035 29', 'Sol ön tekerlek hız sensörü: sinyal geçersiz', 'Left front wheel speed sensor: signal invalid', 'Raddrehzahlsensor vorne links: Signal unplausibel', 'Датчик скорости левого переднего колеса: недостоверный сигнал', 'Capteur de vitesse de roue avant gauche : signal invalide');
-- parametre: PARAM 'marka_id' names each brand of the dtc rows (KEYYY is the MARKA_ID).
DROP TABLE IF EXISTS parametre;
CREATE TABLE parametre (PARAM TEXT, KEYYY TEXT, VALUE TEXT);
INSERT INTO parametre VALUES
('marka_id', '0', 'OBD-II'),
('marka_id', '1', 'Volkswagen'),
('marka_id', '2', 'Renault'),
('marka_id', '3', 'Toyota');
-- marka: the brand of a VIN by its WMI, looked up with the first 3 characters, then the first 2.
DROP TABLE IF EXISTS marka;
CREATE TABLE marka (WMI TEXT, MARKA TEXT, MARKA_ID TEXT);
INSERT INTO marka VALUES
('WVW', 'Volkswagen', '1'),
('WV2', 'Volkswagen', '1'),
('VF1', 'Renault', '2'),
('JT', 'Toyota', '3');
-- model and motor: MOTOR_ID is VIN characters 4 to 8 (e.g. WVWZZZ1KZ8W000001 gives ZZZ1K).
DROP TABLE IF EXISTS model;
CREATE TABLE model (ID INTEGER PRIMARY KEY, MODEL TEXT);
INSERT INTO model VALUES (1, 'Golf');
DROP TABLE IF EXISTS motor;
CREATE TABLE motor (MOTOR_ID TEXT, MODEL_ID INTEGER, MOTOR TEXT, KASA TEXT);
INSERT INTO motor VALUES ('ZZZ1K', 1, '1.9 TDI', 'Hatchback');
