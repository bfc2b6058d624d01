package bridavex.swiftconnection;

import android.content.Context;
import android.content.Intent;

/**
 * A screen that prompts for a pushed notification.
 */
public interface INotification
{
	void onNotificationConfirm(Intent intent, Context context);

	void doNotification(Intent intent);
}
