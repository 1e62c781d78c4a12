/*
 * Holds configuration Properties and an SLF4J logger named after the runtime subclass for
 * services. The properties come from the constructor or, when null, from
 * PropertyUtil.loadProperties().
 */
package net.evlebex.commons.data.services;

import java.util.Properties;

import net.evlebex.commons.data.utils.PropertyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract service class
 */
public abstract class AbstractService {

	protected final Logger logger;
	private final Properties properties;

	protected AbstractService() {
		this(null);
	}

	protected AbstractService(Properties properties) {
		this.properties = properties != null ? properties : PropertyUtil.loadProperties();
		logger = LoggerFactory.getLogger(getClass());
	}

	protected String getProperty(String name) {
		return getProperty(name, null);
	}

	protected String getProperty(String name, String defaultValue) {
		// Whitespace-only values count as missing, so a stored value of "  " returns defaultValue.
		return isNotBlank(properties.getProperty(name)) ? properties.getProperty(name) : defaultValue;
	}

	protected boolean isNotBlank(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
