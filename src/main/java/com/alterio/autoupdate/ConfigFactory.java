/*
 * Builds Config objects over XML download records, either by parsing an existing file through
 * XmlOper or by creating a fresh record and saving it first. Each Config is paired with the path
 * it came from or was written to.
 */
package com.alterio.autoupdate;

import java.io.File;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigFactory {

	public static Config loadConfig(String configPath) throws Exception {
		Document doc = XmlOper.getDocument(configPath);
        return new Config(doc, configPath);
    }
	
	public static Config loadConfig(File configFile) throws Exception {
		Document doc = XmlOper.getDocument(configFile);
		return new Config(doc, configFile.getAbsolutePath());
	}

	public static Config createConfig(String id, String name, String url,
			String savePath, long length, int threads)
			throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		// The record sits beside the download: a savePath of /sdcard/game.apk gives
		// /sdcard/game.apk_config.
		String configPath = savePath + "_config";

		Document doc = XmlOper.newDocument();
		Element file = doc.createElement("file");
		file.setAttribute("id", id);
		file.setAttribute("name", name);
		file.setAttribute("save", savePath);
		file.setAttribute("length", String.valueOf(length));
		file.setAttribute("threads", String.valueOf(threads));
		
		doc.appendChild(file);
		Element us = doc.createElement("urls");
		Element u = doc.createElement("url");
		u.setAttribute("src", url);
		us.appendChild(u);

		// The pieces element starts empty, so a new record has a single url child and no pieces.
		Element pieces = doc.createElement("pieces");

		file.appendChild(us);
		file.appendChild(pieces);

		XmlOper.saveDocument(doc, configPath);
		return new Config(doc, configPath);
	}
}
