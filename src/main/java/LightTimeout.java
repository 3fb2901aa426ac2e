/*
 * Keeps the backlight on while the user is active and turns it off 15 s after the last activity.
 * keepLightOn stamps the time and starts a one-shot timer if none is running, and each firing
 * either reschedules for the time left or turns the light off and notifies the reader.
 */
import com.siemens.mp.game.Light;

import java.util.Timer;
import java.util.TimerTask;

public class LightTimeout extends TimerTask {
	public static long lastActivity;
	public static Timer timer = null;

	public static synchronized void keepLightOn() {
		lastActivity = System.currentTimeMillis();
		if (timer == null)
			scheduleLightOff(15000L);
	}

	public static synchronized void cancelLightOff() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Light.setLightOff();
	}

	public static synchronized void scheduleLightOff(long delay) {
		timer = new Timer();
		Light.setLightOff();
		Light.setLightOn();
		timer.schedule(new LightTimeout(), delay);
	}

	public final void run() {
		synchronized (LightTimeout.class) {
			// A timer cancelled meanwhile stays cancelled; the one that ran this task is ended and
			// the light turned off.
			if (timer == null)
				return;
			cancelLightOff();
			// For example, activity 6 s after scheduling leaves 6 s more to wait.
			long remaining = 15000L + lastActivity - System.currentTimeMillis();
			if (remaining > 0L)
				scheduleLightOff(remaining);
			else
				Reader.instance.onLightOff();
		}
	}
}
