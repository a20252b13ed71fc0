package COM.elrolix.fmeserver.security.crc;

class FMECRCGenerator {
	
    //
    // Used to calculate the CRC
    //
    /**
     * The CRC struct used internally for CRC Calculations 
     */
    private CM_T crc32Struct_;
    /**
     * The CRC polynomial
     */
    private long poly_;
    /**
     * The CRC Init 
     */
    private long init_;
    /**
     * Boolean indicating if an input byte is to be reflected before calculation 
     */
    private boolean reflectInputBytes_;
    /**
     * Boolean that indicates if the CRC output is to be reflected
     */
    private boolean reflectOutputBytes_;
    /**
     * Xor to final CRC value
     */
    private long xorToOutputBytes_;

	/**
	 * Creates an FMECRCGenerator object that can be used for CRC logic.
	 * @param poly - the CRC polynomial
	 * @param init - the CRC init
	 * @param reflectInputBytes - boolean that indicates if a bytes should be reflected before CRC calculation
	 * @param reflectOutputBytes - boolean that indicates if the CRC output should be reflected
	 * @param xorToOutputBytes - the xor to apply to the final CRC
	 */
	protected FMECRCGenerator(long poly, long init, boolean reflectInputBytes, boolean reflectOutputBytes, long xorToOutputBytes) {
        poly_ = poly;
        init_ = init;
        reflectInputBytes_ = reflectInputBytes;
        reflectOutputBytes_ = reflectOutputBytes;
        xorToOutputBytes_ = xorToOutputBytes;
        
        crc32Struct_ = new CM_T();
		reset();
	}
	
	/**
	 * Reset the internal logic of the FMECRCGenerator object
	 */
	protected void reset() {
		CM_T model = crc32Struct_;
		model.cm_width = 32;
		model.cm_poly = poly_;
		model.cm_init = init_;
		model.cm_refin = reflectInputBytes_;
		model.cm_refot = reflectOutputBytes_;
		model.cm_xorot = xorToOutputBytes_;
		CRCModel.cm_ini(model);
	}
	
	/**
	 * Applies the provided string to the CRC logic
	 * @param string to be applied
	 */
	protected void applyToCRC(String string) {
		CM_T model = crc32Struct_;
        for (int i = 0; i < string.length(); i++) {
            char nextChar = string.charAt(i);
            CRCModel.cm_nxt(model, nextChar);
        }
	}
	
    /**
     * Applies the content of an external buffer to the CRC
     * @param buffer The external buffer
     * @param buffSize Length of the buffer
     */
	protected void applyBufferToCRC(String buffer, long buffSize) {
		CM_T model = crc32Struct_;	
        CRCModel.cm_blk(model, buffer, buffSize);
	}
    
	/**
	 * Retrieves the final CRC
	 * @return a long representing the final CRC
	 */
	private long getCRC() {
		CM_T model = crc32Struct_;
		return CRCModel.cm_crc(model);
	}
	
	/**
	 * Returns the crc for the provided applied string
	 * @return a string of the hex-converted crc value
	 */
	protected String getCRCAsHexString() {
        long crc = getCRC();
        String crcHex = new String();
        crcHex = String.format("%08X", crc);
        return crcHex;
    }
}
