/*
 * Shows an AlertDialog on the RBHooi activity whose buttons depend on type. Type 0 is an OK
 * message. Type 1 offers to start Bluetooth, and its "no" falls back to simulation. Types 2 to 5
 * are yes/no questions whose "yes" starts simulation, stops the service, starts simulation after a
 * download prompt or saves the picture. When the picture file is missing, a new type 4 question is
 * shown from the same object. The finish flag makes OK or "no" close the activity.
 */
package com.ixronix.rbhooi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialog 
{
	private RBHooi mParent;
	private boolean mFinish;
	private int mType;

	public Dialog(Context context)
	{
		// The cast means only an RBHooi activity may be passed; any other context throws
		// ClassCastException.
		mParent = (RBHooi) context;
	}

	public void show(String msg, int type, final boolean finish)
	{
		// Listeners read these fields when clicked, not when built, so a nested show call such as
		// the type 4 prompt overwrites them for any dialog still open.
		mType = type;
		mFinish = finish;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mParent);
		alertDialogBuilder.setTitle(R.string.title_activity_robicon);
		alertDialogBuilder.setMessage(msg);

		if (type == 0)
		{
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mFinish)
						mParent.finish();
				}
			});
		}
		else if (type == 1)
		{
			alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					RBHooi.mBluetooth.InitBluetooth(true);
				}
			});
			alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if (mFinish)
						mParent.finish();
					else
					{
						if (mParent.CheckPictureFile())
							mParent.StartSimulation();
						else
							show("シミュレーション画像をロードするためにインターネットに接続しますか?", 4, false);
					}
				}
			});
		}
		else
		{
			alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if (mType == 2) 
					{
						if (mParent.CheckPictureFile())
							mParent.StartSimulation();
						else
							show("シミュレーション画像をロードするためにインターネットに接続しますか?", 4, false);
					}
					else if (mType == 3) 
						RBHooi.mBluetooth.StopServiceProcess();
					else if (mType == 4) 
						mParent.StartSimulation();
					else if (mType == 5) 
						mParent.mScreen.SavePicture();
				}
			});
			alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if (mFinish)
						mParent.finish();
				}
			});
		}
		// Not cancelable, so one of the buttons must be pressed and its action always runs.
		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
