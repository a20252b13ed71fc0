package COM.elrolix.fmeserver.api.apps;

/**
 * A value given to a parameter of an automation app, and whether the app shows it.
 */
public interface IFMEServerAutomationAppParameter {
	String getName();
	String getValue();
	boolean showInApp();
}
