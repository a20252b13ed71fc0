/*
 * File parameter bean that stores the value decoded from its quote-delimited form, plus an
 * optional physical path; when that path is set, toEngineValue sends it in place of the value.
 */
package COM.elrolix.fmeserver.webui.beans;

import COM.elrolix.utility.string.QuoteDelimitedFormat;

public class SingleFileParamBean extends ParamBean{
	
	private String physical_;
	
	public SingleFileParamBean(PubParamMeta parent) {
		super(parent);
	}
	
	public SingleFileParamBean(PubParamMeta parent, String value) {
		super(parent, value);
	}
	
    @Override
    public void setValue(final String value) {
        super.setValue(QuoteDelimitedFormat.decode(value));
        // Setting a new value discards any earlier physical path, so setPhysicalPath must be
        // called after setValue.
        physical_ = null;
    }   
    
    public void setPhysicalPath(String path){
    	physical_ = path;
    }
    
    public String getPhysicalPath() {
		return physical_;
	}
    
    @Override
    public String toEngineValue() {
        return physical_ ==null ? getValue() : physical_;
    }
}
