package COM.elrolix.fmeserver.webui;

/**
 * Central repository for resource bundle message id's for the Web UI component.
 */
public interface IMessages
{
    /*** PROPERTIES ***/
    int RepoPortNotNumber               = 401003;
    int UsingHostAndPort                = 401010; // host=''{0}'', port=''{1}''
    int CTTorCHTisInvalid               = 401011; // ctt=''{0}'', cht=''{1}''
    int MustSpecifyResourcePath         = 401012;
    int MustSpecifyLogFilePath          = 401013; // logfile
    int ReportCTTandCHT                 = 401014; // connection timeout, connection handshake timeout
    int DebugLevelSetTo                 = 401015; // props.loglevel.getName()
    int InvalidDebugLevel               = 401016; // sLevelName
    int CannotFindPropsFile             = 401017; // propsfile
    int AllowingSelfSignedCerts         = 401019; // NONE
    int FailedAllowSelfSignedCerts      = 401024; // NONE
    int ReportConnPoolProps             = 401026; // props.maxConnPerRoute, props.totalMaxPoolConn
    int ChunkedTransferEncodingUsage    = 401027; // props.getCTES(), props.getNotCTES()
    
    int FileUploadProcessingErrorLog    = 401065; // {0} -> user message, {1} -> log message
    
    int InvalidFileUpResp               = 401074; // {0}-><FileUploadError SO JSON representation>
    int ExpectedFileUpStatus            = 401075; // {0}<status code>, {1}<response content>
    
    int kTempDirNotGood = 406001;
    int kMustSpecifyTempDir = 406002;
    int kIllegalCharsetNameUsingDefault = 406003;
}
