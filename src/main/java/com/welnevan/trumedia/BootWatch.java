/*
 * Starts NoticeService on any broadcast this receiver gets, using an action equal to the service's
 * class name, limited to this app's package.
 */
package com.welnevan.trumedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootWatch extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent NoticePanelService = new Intent(NoticeService.class.getName());
		NoticePanelService.setPackage(context.getPackageName());
		context.startService(NoticePanelService);
	}
}
