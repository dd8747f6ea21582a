/*
 * Maps a processor name to a node type, ignoring case, and gives a display host name for that
 * type. OTHER covers unknown processors by deriving a name from the processor string.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.base.CaseFormat;

public enum NodeType {

	MULE("mule", "Mule"),
	HTTP("http", "Http"), 
	DB("db", "Database"), 
	SFDC("salesforce", "Salesforce"), 
	OTHER("other", "Other");

	private String processorName;
	private String hostName;

	NodeType(String processorName, String hostName) {
		this.processorName = processorName;
		this.hostName = hostName;
	}

	public String getProcessorName() {
		return processorName;
	}

	public String getHostName() {
		return hostName;
	}

	/**
	 * Returns OTHER when nothing matches. equalsIgnoreCase returns false for null, so a null
	 * processor also gives OTHER.
	 */
	public static NodeType getTypeFromProcessor(String processor) {
		for (NodeType nodeType : NodeType.values()) {
			if (nodeType.getProcessorName().equalsIgnoreCase(processor)) {
				return nodeType;
			}
		}
		return OTHER;
	}

	/**
	 * Only OTHER derives a name, and it then needs a non-null processor. For example, "MyQueue" is
	 * lowered to "myqueue" and becomes "Myqueue".
	 */
	public String getHostNameFromType(String processor) {
		if(this == NodeType.OTHER) {
			return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, processor.toLowerCase());
		}
		return getHostName();
	}
	
}
