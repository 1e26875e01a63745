/*
 * Shows one entry at a time from a caller-supplied list of names, with a spinner of the Datum
 * array from DatumFactory.dameDatums, and lets the user step through the entries and store a
 * chosen datum for each. The constructor inflates the layout and wires three buttons that share
 * the index field. Next advances index, OK saves the spinner choice for the entry at index through
 * PrefManager, and Cancel closes the dialog.
 */
package com.ixdeto.tinytab.misviews;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.geoloc.Datum;
import com.ixdeto.tinytab.geoloc.DatumFactory;
import com.ixdeto.tinytab.utilidades.PrefManager;

import java.util.ArrayList;

public class DatumDialog extends AlertDialog
{

	/**
	 * Position in the datums list that is shown and saved. It starts at 0, so datums must hold at
	 * least one entry, because the constructor reads datums.get(0).
	 */
	private int index;
	private TextView tv1;
	private Datum datumsD[] = DatumFactory.dameDatums();
	private Spinner spner;

	public DatumDialog(final Context ctx, final ArrayList<String> datums)
	{
		super(ctx);

		View view = getLayoutInflater().inflate(R.layout.dialog_datum, null);
		setView(view);
		tv1 = (TextView) view.findViewById(R.id.Tv_texto2);
		tv1.setText(ctx.getString(R.string.map_datum) + "\n" + datums.get(index));
		spner = (Spinner) view.findViewById(R.id.spinner1);
		ArrayAdapter<Datum> adap = new ArrayAdapter<Datum>(ctx,
				android.R.layout.simple_spinner_item, datumsD);
		adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spner.setAdapter(adap);
		
		Button bt_ok = (Button) view.findViewById(R.id.Bt_ok);
		bt_ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//Guarda el datum correspondiente
				Toast.makeText(ctx, R.string.datum_saved, Toast.LENGTH_LONG).show();
				// The spinner position indexes datumsD directly because the adapter was built on
				// that same array.
				PrefManager.addDatum(datums.get(index), datumsD[spner.getSelectedItemPosition()].toString());
			}
		});
		
		Button bt_cancel = (Button) view.findViewById(R.id.Bt_cancel);
		bt_cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				cancel();
			}
		});
		
		final Button bt_next = (Button) view.findViewById(R.id.Bt_next);
		bt_next.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Hides Next when the step being taken lands on the last entry. With 3 entries and
				// index 1, 3 <= 3 holds, so the button hides as index becomes 2.
				if (datums.size() <= index + 2)
				{
					bt_next.setVisibility(View.INVISIBLE);
				}
				index++;
				tv1.setText(ctx.getString(R.string.map_datum) + "\n" + datums.get(index));
			}
		});
		
		// With a single entry there is nothing to step to, so Next starts hidden.
		if (datums.size() <= 1)
		{
			bt_next.setVisibility(View.INVISIBLE);
		}
		
	}
}
