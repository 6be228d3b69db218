package cn.torronix.epcms.remedy;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Puts the conf/ folder of the working directory on the thread's context class loader, where
 * Spring finds applicationContext-remedy.xml, log4j its log4j.properties and Quartz its
 * quartz.properties (through the property org.quartz.properties).
 */
public class ClassLoaderUtil {

	public static void initializeClassPath() throws Exception {
		URL conf = new File("conf").toURI().toURL();
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { conf }, parent));
		// Quartz reads the context class loader only for a file named by this property.
		if (System.getProperty("org.quartz.properties") == null) {
			System.setProperty("org.quartz.properties", "quartz.properties");
		}
	}
}
