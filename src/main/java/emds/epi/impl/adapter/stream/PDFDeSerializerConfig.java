package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * Options for PDFDeSerializer. Defaults are one element per page and no character adjustment.
 */
public class PDFDeSerializerConfig extends MessageSerializationConfig {

	private static final long serialVersionUID = 1L;

	private boolean createOneElementPerPage = true;
	
	private boolean adjustToXML10Characters = false;
		
	/**
	 * Always reports text/plain as the default content type.
	 */
	@Override
	public String getDefaultContentType() {
		return "text/plain";
	}
	
	/** 
	 * @return true if every page should be result in a sub element 
	 */
	public boolean isCreateOneElementPerPage() {
		return this.createOneElementPerPage;
	}

	/**
	 * set if every page should be result in a sub element
	 */
	public void setCreateOneElementPerPage(boolean createOneElementPerPage) {
		this.createOneElementPerPage = createOneElementPerPage;
	}
	
	/**
	 * 
	 * @return true if content text should be converted to valid xml1.0 characters
	 */
	public boolean isAdjustToXML10Characters() {
		return this.adjustToXML10Characters;
	}
	
	/**
	 * set if content text should be converted to valid xml1.0 characters
	 */
	public void setAdjustToXML10Characters(boolean adjustToXML10Characters) {
		this.adjustToXML10Characters = adjustToXML10Characters;
	}
}
