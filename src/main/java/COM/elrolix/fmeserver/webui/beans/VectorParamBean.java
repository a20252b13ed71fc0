/*
 * Parameter bean for list-style values that is created only from within this package; its options
 * come from the parent metadata's list options.
 */
package COM.elrolix.fmeserver.webui.beans;

import java.io.Serializable;
import java.util.Collection;

public class VectorParamBean extends ParamBean implements Serializable{

	VectorParamBean(PubParamMeta parent){
		super(parent);
	}


    public Collection<PubParamMeta.IOption> getListOptions() {
        return parent_.getListOptions();
    }
}
