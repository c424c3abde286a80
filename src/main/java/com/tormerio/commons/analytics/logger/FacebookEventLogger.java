/*
 * Reads a Facebook app id from config when constructed, then on initialize uses reflection to call
 * the Facebook SDK's static activateApp, copy three constant strings into fields and create a
 * logger instance through newLogger. The SDK is never referenced at compile time, so absent
 * classes or members only produce debug log lines. reset clears the logger and the flag so
 * initialize can run again; the context and copied strings are kept.
 */
package com.tormerio.commons.analytics.logger;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Facebook event log, reached through reflection.
 */
public class FacebookEventLogger {
	private Object logger;
	private Context context;
	private String registrationEventName;
	private String spentCreditsEventName;
	private String contentIdParam;
	private boolean initialized = false;
	private String facebookId;

	public FacebookEventLogger() {
		facebookId = ConfigReader.getString("libCommons", "Analytics", "Logger", "FacebookID");
	}

	public void reset() {
		if (this.initialized) {
			this.logger = null;
			this.initialized = false;
		}
	}

	public void initialize(Context context) {
		if (!this.initialized) {
			String appId = facebookId;
			// A null or empty id returns before the flag is set, so a later call tries again.
			if (TextUtils.isEmpty(appId)) {
				Logger.error("FacebookID is empty");
				return;
			}
			this.context = context;
			// The flag is set before any SDK lookup, so after a failed lookup initialize does
			// nothing more until reset is called.
			this.initialized = true;
			// Missing Facebook SDK classes or members are only logged.
			try {
				Class eventsLoggerClass = Class.forName("com.facebook.AppEventsLogger");

				Method activateAppMethod = eventsLoggerClass.getMethod("activateApp", new Class[] { Context.class,
						String.class });
				// activateApp is static, so invoke ignores the Class object passed as its target.
				activateAppMethod.invoke(eventsLoggerClass, new Object[] { context, appId });

				Logger.debug("invoke facebook activate app method successed!");

				Class eventsConstants = Class.forName("com.facebook.AppEventsConstants");
				Field[] declaredFields = eventsConstants.getDeclaredFields();
				// Fields are matched by exact name and read with a null target as statics; a name
				// that is not found leaves its field null.
				for (Field field : declaredFields) {
					field.setAccessible(true);
					if (field.getName().equals("EVENT_NAME_COMPLETED_REGISTRATION")) {
						registrationEventName = ((String) field.get(null));
					}
					if (field.getName().equals("EVENT_NAME_SPENT_CREDITS")) {
						spentCreditsEventName = ((String) field.get(null));
					}
					if (field.getName().equals("EVENT_PARAM_CONTENT_ID")) {
						contentIdParam = ((String) field.get(null));
					}
				}

				Method newLoggerMethod = eventsLoggerClass
						.getMethod("newLogger", new Class[] { Context.class });
				// This is reached only if every earlier step succeeded, so logger stays null after
				// any caught exception.
				this.logger = newLoggerMethod.invoke(eventsLoggerClass, new Object[] { this.context });
			} catch (ClassNotFoundException e) {
				Logger.debug(e.getLocalizedMessage());
			} catch (NoSuchMethodException e) {
				Logger.debug(e.getLocalizedMessage());
			} catch (IllegalArgumentException e) {
				Logger.debug(e.getLocalizedMessage());
			} catch (IllegalAccessException e) {
				Logger.debug(e.getLocalizedMessage());
			} catch (InvocationTargetException e) {
				Logger.debug(e.getLocalizedMessage());
			}
		}
	}
}
