package com.norletor.apdatacable;

import java.io.File;
import java.io.IOException;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the share folder (directory listings and files) over HTTP from the moment it is created.
 * stop() ends it.
 */
class HttpFileServer extends SimpleWebServer{
	HttpFileServer(String host, int port, File root) throws IOException {
		super(host, port, root, true);
		start();
	}
}
