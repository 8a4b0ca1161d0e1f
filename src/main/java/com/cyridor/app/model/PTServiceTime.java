/*
 * Holds three availability flags (morning, afternoon, night) and packs them into a bit mask:
 * morning 1, afternoon 2, night 4, giving values from 0 to 7.
 */
package com.cyridor.app.model;

public class PTServiceTime implements java.io.Serializable {

	private boolean morning;
	private boolean afternoon;
	private boolean night;

	public boolean isMorning() {
		return morning;
	}

	public void setMorning(boolean morning) {
		this.morning = morning;
	}

	public boolean isAfternoon() {
		return afternoon;
	}

	public void setAfternoon(boolean afternoon) {
		this.afternoon = afternoon;
	}

	public boolean isNight() {
		return night;
	}

	public void setNight(boolean night) {
		this.night = night;
	}

	public int getIntValue() {
		// For example, morning plus night gives 1 + 4 = 5.
		return (isMorning() ? 1 : 0) + (isAfternoon() ? 2 : 0) + (isNight() ? 4 : 0);
	}

	/**
	 * Tracing 5: 5/4 = 1 sets night; 5%4 = 1, and 1/2 = 0 clears afternoon; 1%2 = 1 sets morning.
	 * Only 0 to 7 round-trip: for 9, 9/4 = 2, so night is cleared.
	 */
	public void parseIntValue(int intValue) {
		setNight(intValue / 4 == 1);
		intValue = intValue % 4;
		setAfternoon(intValue / 2 == 1);
		intValue = intValue % 2;
		setMorning(intValue % 2 == 1);
	}

	@Override
	public String toString() {
		return "PTServiceTime{" +
				"morning=" + morning +
				", afternoon=" + afternoon +
				", night=" + night +
				'}';
	}

	public static void copyAllValues(PTServiceTime source, PTServiceTime target) {
		// Does nothing if either argument is null.
		if (source == null || target == null) {
			return;
		}
		target.setMorning(source.isMorning());
		target.setAfternoon(source.isAfternoon());
		target.setNight(source.isNight());
	}
}
