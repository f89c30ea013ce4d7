package com.wellato.binarydatamanager.util;

import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class TemplateUtil {
	
	/**
	 * With null or empty parameters, the template is returned unchanged without Velocity, so
	 * references stay in the text. Any exception, including the one for an empty template, is
	 * wrapped in a BinaryDataException with code 10003.
	 */
	public static String populateJsonTemplate(String templateString, HashMap<String,String> parameters) throws BinaryDataException {
		try {
			if (templateString == null || templateString.length() == 0) {
				throw new NullPointerException("jsonTemplate cannot be null or empty");
			}
			String replacedString = templateString;
			if (parameters != null && parameters.size() > 0) {
				Velocity.init();
				VelocityContext velocityContext = new VelocityContext();
				for (String key : parameters.keySet()) {
					velocityContext.put(key, parameters.get(key));
				}
				StringWriter writer = new StringWriter();
				StringReader reader = new StringReader(templateString);
				Velocity.evaluate(velocityContext, writer, "", reader);
				replacedString = writer.getBuffer().toString();
			}
			return replacedString;
		} catch (Exception exp) {
			throw new BinaryDataException(BinaryErrorConstants.CODE_TEMPLATE_PARSING , BinaryErrorConstants.MSG_TEMPLATE_PARSING , exp, "-1");
		}
	}
}
