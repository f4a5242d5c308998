package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.lg.interceptor.internal.SdkSettings;
import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;

import java.util.Objects;

/**
* Transport-neutral base of the helpers: writes and reads the correlation header,
* the caller and callee addresses joined by '|'.
*/
public class InterHelpBase {
	/** Lower-cased name of the correlation header. */
	public static final String LG_TRANSPORT_LC = "lg_header";

	/** The header for interaction, a null address written empty; null while correlation is stopped. */
	public static String writeHeader(ClientInteraction interaction) {
		if (SdkSettings.mustStopSendingCorrelation())
			return null;
		return Objects.toString(interaction.getSelfAddr(), "") + "|" + Objects.toString(interaction.getPeerAddr(), "");
	}

	/** Passes the header's caller and callee to interaction; false, changing nothing, without '|'. */
	public static boolean readHeader(String header, ServerInteraction interaction) {
		int i = header.indexOf('|');
		if (i < 0)
			return false;
		interaction._setCorrelation(nullIfEmpty(header.substring(0, i)), nullIfEmpty(header.substring(i + 1)));
		return true;
	}

	private static String nullIfEmpty(String s) {
		return s.isEmpty() ? null : s;
	}
}
