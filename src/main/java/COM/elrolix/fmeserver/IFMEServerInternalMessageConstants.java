/*
 * String constants naming the internal runtime refresh, pause, resume and configure request types,
 * plus a configuration request key.
 */
package COM.elrolix.fmeserver;

public interface IFMEServerInternalMessageConstants
{	
	String kReqTypeSysRefresh = "SYS_RUNTIME_REFRESH";
	String kReqTypeSysPause = "SYS_RUNTIME_PAUSE";
	String kReqTypeSysResume = "SYS_RUNTIME_RESUME";
	String kReqTypeSysConfigure = "SYS_RUNTIME_CONFIGURE";
	String kReqKeyInternalConfiguration = "configuration";
}
