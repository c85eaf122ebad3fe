/*
 * Fills each list row from one Iletisim_Mesaj, inflating the given layout only when no recycled
 * row is offered. It turns tarih into a short localized date and time and picks the label string
 * from status.
 */
package com.eltabex.net.dtcfix.activity.iletisim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.activity.Iletisim_Activity;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The rows of the contact screen's list: the text, the date and whether the server took it.
 */
public class Iletisim_NameAdapter extends ArrayAdapter<Iletisim_Mesaj> {

    /**
     * Kept because ArrayAdapter does not expose the layout id it was given, and this getView
     * inflates the layout itself.
     */
    private final int resource;

    public Iletisim_NameAdapter(Context context, int resource, List<Iletisim_Mesaj> mesajlar) {
        super(context, resource, mesajlar);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params without adding it to the parent.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Iletisim_Mesaj mesaj = getItem(position);

        TextView textViewMesaj = view.findViewById(R.id.textViewMesaj);
        TextView textViewTarih = view.findViewById(R.id.textViewTarih);
        TextView textViewDurum = view.findViewById(R.id.textViewDurum);

        // Every bind sets all three views, so a recycled row keeps nothing of its last message.
        // The tarih seconds are multiplied by 1000 for Date, so "90" becomes 90000 ms, and text
        // that is not a whole number makes parseLong throw.
        textViewMesaj.setText(mesaj.getMesaj());
        // tarih holds seconds since the epoch, as the screen and the server store it.
        textViewTarih.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(Long.parseLong(mesaj.getTarih()) * 1000)));
        // Any status other than the synced value, such as 0, shows the not-sent string.
        textViewDurum.setText(mesaj.getStatus() == Iletisim_Activity.MESAJ_SYNCED_WITH_SERVER
                ? R.string.mesaj_gonderildi : R.string.mesaj_gonderilmedi);
        return view;
    }
}
