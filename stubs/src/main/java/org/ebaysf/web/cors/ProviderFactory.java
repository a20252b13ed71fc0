// Small replacement for a class of org.ebaysf.web.cors that no package registry serves
// (only CORSFilter is served, in cors-filter); written from the web UI's callers.
package org.ebaysf.web.cors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * Creates CORS configuration providers. A provider class has a public constructor taking the
 * provider's properties file (a path in the web application). {@link PropertiesFileProvider}
 * keeps the configuration in that file, with the keys of CORSFilter's init parameters.
 */
public class ProviderFactory
{
	private final ServletContext context_;

	public ProviderFactory(ServletContext context)
	{
		context_ = context;
	}

	/**
	 * @throws ClassCastException if the class makes no provider of the requested kind.
	 */
	@SuppressWarnings("unchecked")
	public <T> IDataSource<T> createProvider(String sProviderClass, String sPropertiesResource) throws ProviderException
	{
		final String sPath = context_.getRealPath(sPropertiesResource);
		if (sPath == null)
			throw new ProviderException("No file for " + sPropertiesResource, null);
		final Object provider;
		try {
			provider = Class.forName(sProviderClass).getConstructor(File.class).newInstance(new File(sPath));
		} catch (ReflectiveOperationException e) {
			throw new ProviderException("Cannot create provider " + sProviderClass, e);
		}
		return (IDataSource<T>) provider;
	}

	/** Keeps the configuration in a properties file; each source reads and writes the file. */
	public static class PropertiesFileProvider implements IDataSource<IMutablePropertySource>, IMutablePropertySource
	{
		private final File file_;

		public PropertiesFileProvider(File file)
		{
			file_ = file;
		}

		@Override
		public IMutablePropertySource acquire()
		{
			return this;
		}

		@Override
		public void retire(IMutablePropertySource source)
		{
		}

		@Override
		public synchronized CORSConfig retrieveConfiguration() throws DataSourceException
		{
			final Properties props = new Properties();
			if (file_.exists())
				try (InputStream in = new FileInputStream(file_)) {
					props.load(in);
				} catch (IOException e) {
					throw new DataSourceException("Cannot read " + file_, e);
				}
			final CORSConfig config = new CORSConfig();
			config.setAllowedOrigins(list(props.getProperty("cors.allowed.origins", "*")));
			config.setAllowedHttpMethods(list(props.getProperty("cors.allowed.methods", "GET,POST,HEAD,OPTIONS")));
			config.setAllowedHttpHeaders(list(props.getProperty("cors.allowed.headers", "")));
			config.setExposedHeaders(list(props.getProperty("cors.exposed.headers", "")));
			config.setPreflightMaxAge(Long.parseLong(props.getProperty("cors.preflight.maxage", "1800")));
			config.setSupportsCredentials(Boolean.parseBoolean(props.getProperty("cors.support.credentials", "true")));
			return config;
		}

		@Override
		public synchronized void applyConfiguration(CORSConfig config) throws DataSourceException
		{
			// Written in a fixed order with no date, so the same configuration gives the same file.
			final String sText = "# CORS configuration, read and written by CORSUpdaterREST through ProviderFactory$PropertiesFileProvider\n"
				+ "cors.allowed.origins=" + String.join(",", config.getAllowedOrigins()) + '\n'
				+ "cors.allowed.methods=" + String.join(",", config.getAllowedHttpMethods()) + '\n'
				+ "cors.allowed.headers=" + String.join(",", config.getAllowedHttpHeaders()) + '\n'
				+ "cors.exposed.headers=" + String.join(",", config.getExposedHeaders()) + '\n'
				+ "cors.preflight.maxage=" + config.getPreflightMaxAge() + '\n'
				+ "cors.support.credentials=" + config.isSupportsCredentials() + '\n';
			try (OutputStream out = new FileOutputStream(file_)) {
				out.write(sText.replace("\\", "\\\\").getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				throw new DataSourceException("Cannot write " + file_, e);
			}
		}

		private static ArrayList<String> list(String sList)
		{
			final ArrayList<String> list = new ArrayList<String>();
			for (String s : Arrays.asList(sList.split("\\s*,\\s*")))
				if (!s.isEmpty())
					list.add(s);
			return list;
		}
	}
}
