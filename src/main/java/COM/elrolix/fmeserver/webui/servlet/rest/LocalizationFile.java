/*
 * Package-private enum naming two localization file kinds: transformer and GUI prompt.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

enum LocalizationFile
{
	TRANSFORMER,
	GUIPROMPT
}
