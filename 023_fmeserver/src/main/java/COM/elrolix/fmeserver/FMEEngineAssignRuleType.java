/*
 * Maps engine assignment rule kinds to the integer codes 0, 1 and 2 and back; convertType and
 * asInteger are inverses of each other.
 */
package COM.elrolix.fmeserver;

public enum FMEEngineAssignRuleType {

	STREAM(0),
	NAME(1),
	PROPERTY(2);
	
	private final int value;
	
	private FMEEngineAssignRuleType(final int value) {
		this.value = value;
	}
	
	public static FMEEngineAssignRuleType convertType(final int value) {
		switch (value) {
			case 0: return STREAM;
			case 1: return NAME;
			case 2: return PROPERTY;
		}
		
		// Any other code is rejected; for example, convertType(3) throws with the message "3".
		throw new IllegalArgumentException(String.valueOf(value));
	}
	
	public int asInteger() {
		return value;
	}
}
