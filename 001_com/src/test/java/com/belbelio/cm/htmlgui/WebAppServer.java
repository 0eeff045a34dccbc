package com.belbelio.cm.htmlgui;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.webapp.WebAppContext;

import cmstub.CMStandIn;

/**
 * Test fixture: the web application as it is deployed (web.xml, Spring and Acegi configuration,
 * compiled JSPs) in Jetty on a free port, against the CM stand-in started in-process. Started once
 * per JVM, since the application's singletons exist once per JVM.
 */
public class WebAppServer {

	private static String _base;

	/**
	 * Starts the stand-in and the application if they are not running yet, and returns the
	 * application's base URL (<code>http://localhost:PORT/htmlgui</code>).
	 */
	public static synchronized String start() throws Exception {
		if (_base != null) {
			return _base;
		}
		CMStandIn cm = CMStandIn.start(0);
		File override = File.createTempFile("override-web", ".xml");
		override.deleteOnExit();
		FileWriter writer = new FileWriter(override);
		writer.write("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
				+ "<context-param><param-name>cmHttpPort</param-name><param-value>" + cm.getPort()
				+ "</param-value></context-param></web-app>");
		writer.close();

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		server.addConnector(connector);
		DefaultSessionIdManager ids = new DefaultSessionIdManager(server);
		ids.setWorkerName("");
		server.setSessionIdManager(ids);
		server.addBean(new HashLoginService("CM", "src/main/jetty/realm.properties"));
		WebAppContext context = new WebAppContext("src/main/webapp", "/htmlgui");
		context.setOverrideDescriptor(override.getPath());
		context.setParentLoaderPriority(true);
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		List initializers = new ArrayList();
		initializers.add(new ContainerInitializer(new JettyJasperInitializer(), null));
		context.setAttribute("org.eclipse.jetty.containerInitializers", initializers);
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		_base = "http://localhost:" + connector.getLocalPort() + "/htmlgui";
		return _base;
	}
}
