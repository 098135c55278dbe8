/*
 * Exposes the font settings stored on a resource and combines them into one CSS string through
 * ConnectUtil.getFontPropertiesCSS. initModel must run first, because every getter reads the
 * ValueMap it loads from the resource.
 */
package com.adobe.connect.core.models;

import com.adobe.connect.core.util.ConnectUtil;

import javax.annotation.PostConstruct;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.injectorspecific.SlingObject;

@Model(adaptables = { org.apache.sling.api.resource.Resource.class })
public class FontProperties {

	@SlingObject
	private Resource currentResource;

	private ValueMap properties;

	
	public String getFontFamily() {
		return this.properties.get("fontFamily", String.class);
	}
	
	public String getFontSize() {
		return this.properties.get("fontSize", String.class);
	} 

	public String getFontStyle() {
		return this.properties.get("fontStyle", String.class);
	}

	public String getFontUnit() {
		return this.properties.get("fontUnit", String.class);
	}

	public String getFontColor() {
		return this.properties.get("fontColor", String.class);
	}

	public String getFontWeight() {
		return this.properties.get("fontWeight", String.class);
	}

	public String getTextDecoration() {
		return this.properties.get("textDecoration", String.class);
	}
	
	public String getBackgroundColor() {
		return this.properties.get("backgroundColor", String.class);
	}

	public String getPadding() {
		return this.properties.get("padding", String.class);
	}
	
	public String getAlignment() {
		return this.properties.get("alignment", String.class);
	}

	// True only when fontSelector is set to something other than "custom"; an unset selector
	// counts as enabled.
	public Boolean getIsDisabled() {
		String fontSelector = this.properties.get("fontSelector", String.class);
		return null != fontSelector && !fontSelector.equals("custom");
	}
	
	// Passes all ten settings, including background color, alignment and padding, and returns ""
	// when disabled.
	public String getFontCSS() {
		if (getIsDisabled()) {
			return "";
		}
		
		return ConnectUtil.getFontPropertiesCSS(
			getFontColor(), getFontSize(), getFontUnit(), getFontStyle(),
			getFontWeight(), getFontFamily(), getTextDecoration(), 
			getBackgroundColor(), getAlignment(), getPadding());
	}
	
	@PostConstruct
	public void initModel() {
		this.properties = this.currentResource.getValueMap();	
	}
	
}
