package bridavex.swiftconnection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that prompts for a pushed notification. Every prompt dialog shown is kept in
 * mNotifications so the screen can dismiss it when it goes away.
 */
public interface INotification
{
	List<AlertDialog> mNotifications = new ArrayList<AlertDialog>();

	void onNotificationConfirm(Intent intent, Context context);

	void doNotification(Intent intent);
}
