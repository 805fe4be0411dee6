/*
 * Wraps the download-state XML. The root carries save and length attributes and a url child with
 * src. A pieces element holds piece children with start, end and pos. addPiece appends a piece
 * whose pos begins at start, save writes the whole document back to path, and delete removes that
 * file.
 */
package com.alterio.autoupdate;

import java.io.File;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 下载状态文件（ConfigFactory 生成的 <save>_config）：每个区段一个 piece，记录 start、end 和已下载到的 pos
 */
public class Config {
	private Document doc;
	private String path;
	private Element file;

	public Config(Document doc, String path) {
		this.doc = doc;
		this.path = path;
		file = doc.getDocumentElement();
	}

	public String getUrl() {
		return ((Element) file.getElementsByTagName("url").item(0)).getAttribute("src");
	}

	public String getSave() {
		return file.getAttribute("save");
	}

	public long getLength() {
		return Long.parseLong(file.getAttribute("length"));
	}

	public NodeList getPieces() {
		return file.getElementsByTagName("piece");
	}

	public void addPiece(long start, long end) {
		Element piece = doc.createElement("piece");
		piece.setAttribute("start", String.valueOf(start));
		piece.setAttribute("end", String.valueOf(end));
		piece.setAttribute("pos", String.valueOf(start));
		// The piece goes under the first pieces element, which the document must already contain.
		file.getElementsByTagName("pieces").item(0).appendChild(piece);
	}

	public void save() throws TransformerException {
		XmlOper.saveDocument(doc, path);
	}

	public boolean delete() {
		return new File(path).delete();
	}
}
