/*
 * Thin helpers over the JDK XML APIs. Each call builds a fresh DocumentBuilder, which parses a URI
 * string or a file or makes an empty document. saveDocument writes a document to a file through a
 * default Transformer. Because each call gets its own builder and transformer, nothing here is
 * shared between the threads that call it.
 */
package com.alterio.autoupdate;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlOper {

	/**
	 * 读取 xml：uri 可以是文件路径，也可以是 http 地址
	 */
	public static Document getDocument(String uri) throws Exception {
		return builder().parse(uri);
	}

	public static Document getDocument(File file) throws Exception {
		return builder().parse(file);
	}

	public static Document newDocument() throws ParserConfigurationException {
		return builder().newDocument();
	}

	public static void saveDocument(Document doc, String path) throws TransformerException {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
	}

	private static DocumentBuilder builder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}
}
