package com.bralelix.sse.compress;

import com.bralelix.sse.CompressionPlugin;

/**
 * Kanzi compression plugin.
 * <p>
 * Each config pairs a Kanzi transform chain with an entropy codec.
 */
public final class KanziCompressionPlugin implements CompressionPlugin {

	/**
	 * Each row pairs a '+'-joined Kanzi transform chain with the entropy codec that follows it.
	 */
	private static final String[][] CONFIGS = {
			
			{"TEXT+UTF", "TPAQX"},
			{"TEXT+UTF+BWT+RANK+ZRLT", "TPAQX"},
			{"LZP+TEXT+UTF+BWT+LZP", "CM"},
			{"EXE+RLT+TEXT+UTF+DNA", "TPAQX"},
	
	};

}
