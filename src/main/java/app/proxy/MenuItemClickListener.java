/*
 * Maps a TV grid position to the pad method it triggers, passing the clicked view along.
 */
package app.proxy;

import android.view.View;
import android.widget.AdapterView;

import ydt.wujie.LaunchPad;

/**
 * Runs the handler of a TV grid item; positions follow the item order built in initUI.
 */
public class MenuItemClickListener implements AdapterView.OnItemClickListener {
	public final LaunchPad pad;

	public MenuItemClickListener(LaunchPad pad) {
		this.pad = pad;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 to 12 must match the item order in the grid, and any other position does
		// nothing. Adding a grid item therefore needs a new case here.
		switch (position) {
			case 0: pad.ntdcn(view); break;
			case 1: pad.ntdny(view); break;
			case 2: pad.mhradio(view); break;
			case 3: pad.soh(view); break;
			case 4: pad.ntdcnlow(view); break;
			case 5: pad.ntdnylow(view); break;
			case 6: pad.rfa(view); break;
			case 7: pad.voa(view); break;
			case 8: pad.ntdprog(view); break;
			case 9: pad.popToolMenuOnTV(view); break;
			case 10: pad.popNewVer(view); break;
			case 11: pad.browseUI(view); break;
			case 12: pad.exitWJ(view); break;
			default: break;
		}
	}
}
