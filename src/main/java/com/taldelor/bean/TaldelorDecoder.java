package com.taldelor.bean;

import com.taldelor.absl.AbsContext;

/** A message kind of the app's own (the bundle's "multi_message_class") that reads its payload. */
public interface TaldelorDecoder {
	void decode(AbsContext context, byte[] data);
}
