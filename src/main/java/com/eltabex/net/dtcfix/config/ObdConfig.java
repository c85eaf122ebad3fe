/*
 * Assembles the fixed list of OBD-II commands. Most are obd-java library classes; the timing
 * advance, RPM, throttle position and oil temperature commands come from the app's KomutCanli
 * package instead. Each call to getCommands creates a new ArrayList of newly constructed command
 * objects, so no command instance is shared between two calls. The list order is the order of the
 * add calls.
 */
package com.eltabex.net.dtcfix.config;

import com.eltabex.net.dtcfix.KomutCanli.OilTempCommand;
import com.eltabex.net.dtcfix.KomutCanli.RPMCommand;
import com.eltabex.net.dtcfix.KomutCanli.ThrottlePositionCommand;
import com.eltabex.net.dtcfix.KomutCanli.TimingAdvanceCommand;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceMILOnCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.EquivalentRatioCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.engine.LoadCommand;
import com.github.pires.obd.commands.engine.MassAirFlowCommand;
import com.github.pires.obd.commands.engine.RuntimeCommand;
import com.github.pires.obd.commands.fuel.AirFuelRatioCommand;
import com.github.pires.obd.commands.fuel.ConsumptionRateCommand;
import com.github.pires.obd.commands.fuel.FindFuelTypeCommand;
import com.github.pires.obd.commands.fuel.FuelLevelCommand;
import com.github.pires.obd.commands.fuel.FuelTrimCommand;
import com.github.pires.obd.commands.fuel.WidebandAirFuelRatioCommand;
import com.github.pires.obd.commands.pressure.BarometricPressureCommand;
import com.github.pires.obd.commands.pressure.FuelPressureCommand;
import com.github.pires.obd.commands.pressure.FuelRailPressureCommand;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressureCommand;
import com.github.pires.obd.commands.temperature.AirIntakeTemperatureCommand;
import com.github.pires.obd.commands.temperature.AmbientAirTemperatureCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.github.pires.obd.enums.FuelTrim;

import java.util.ArrayList;

public final class ObdConfig {

    /**
     * Returns 28 commands, in the order added below. Adding, removing or reordering lines changes
     * what any caller that indexes or iterates the list receives.
     */
    public static ArrayList<ObdCommand> getCommands() {

        ArrayList<ObdCommand> commands = new ArrayList<>();

        commands.add(new ModuleVoltageCommand());
        commands.add(new EquivalentRatioCommand());
        commands.add(new DistanceMILOnCommand());
        commands.add( new DistanceSinceCCCommand());
        // Imported from KomutCanli, not from the library, as are RPMCommand,
        // ThrottlePositionCommand and OilTempCommand.
        commands.add(new TimingAdvanceCommand());
        commands.add(new LoadCommand());
        commands.add(new RPMCommand());
        commands.add(new RuntimeCommand());
        commands.add(new MassAirFlowCommand());
        commands.add(new ThrottlePositionCommand());
        commands.add(new FindFuelTypeCommand());
        commands.add( new ConsumptionRateCommand());
        commands.add( new FuelLevelCommand());
        // Four fuel trim instances that differ only in the FuelTrim value: long-term and
        // short-term, each for bank 1 and bank 2.
        commands.add( new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_1));
        commands.add( new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_2));
        commands.add( new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_1));
        commands.add( new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_2));
        commands.add( new AirFuelRatioCommand());

        commands.add( new WidebandAirFuelRatioCommand());
        commands.add( new OilTempCommand());
        commands.add( new BarometricPressureCommand());
        commands.add( new FuelPressureCommand());
        commands.add( new FuelRailPressureCommand());
        commands.add( new IntakeManifoldPressureCommand());
        commands.add( new AirIntakeTemperatureCommand());
        commands.add( new AmbientAirTemperatureCommand());
        commands.add( new EngineCoolantTemperatureCommand());
        commands.add( new SpeedCommand());

        return commands;
    }

}
