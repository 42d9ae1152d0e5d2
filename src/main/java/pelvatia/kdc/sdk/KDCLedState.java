/*
 * Immutable description of one LED's requested state, together with the enums that name the LED,
 * its color and who controls the LEDs. The getters hand the stored values back unchanged.
 */
package pelvatia.kdc.sdk;

/**
 * State of one LED for KDCReader.SetLEDStateEx. The id and color travel as their ordinals, so the
 * order of the enum constants must not change.
 */
public class KDCLedState {

	/** LED to set */
	public enum LEDId
	{
		GREEN_LED,
		RED_LED
	}

	/** LED color; RGB uses the value of getRgb() */
	public enum LEDColor
	{
		GREEN,
		RED,
		RGB
	}

	/** Who drives the LEDs; SetLEDStateEx takes effect under HOST */
	public enum LEDControlMode
	{
		/** the reader drives its LEDs */
		DEVICE,
		/** the application drives the LEDs with SetLEDStateEx */
		HOST;

		/**
		 * Lookup by ordinal: DEVICE is 0 and HOST is 1. Anything else returns null.
		 */
		static LEDControlMode GetMode(int v)
		{
			// Example: GetMode(1) matches HOST on the second pass, while 2 or -1 match nothing and
			// fall through.
			for (LEDControlMode mode : LEDControlMode.values())
			{
				if (mode.ordinal() == v)
				{
					return mode;
				}
			}
			return null;
		}
	}

	private final LEDId id;
	private final boolean on;
	private final int brightness;
	private final LEDColor color;
	private final int rgb;

	/**
	 * @param brightness 0 to 255
	 * @param rgb        0xRRGGBB, used with {@link LEDColor#RGB}
	 */
	public KDCLedState(LEDId id, boolean on, int brightness, LEDColor color, int rgb) {
		// Stored unchecked: a brightness outside 0 to 255, or a null id or color, is kept as
		// given, and rgb is kept even when color is not RGB.
		this.id = id;
		this.on = on;
		this.brightness = brightness;
		this.color = color;
		this.rgb = rgb;
	}

	public LEDId getId() {
		return id;
	}

	public boolean isOn() {
		return on;
	}

	public int getBrightness() {
		return brightness;
	}

	public LEDColor getColor() {
		return color;
	}

	public int getRgb() {
		return rgb;
	}
}
