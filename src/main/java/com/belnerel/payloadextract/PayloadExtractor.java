/*
 * Drives extraction of selected partitions from a payload stream. The header and manifest are
 * parsed first, then each requested partition found in the manifest is dumped into its own
 * ExtOutputStream, in the order of the volume list. One counting stream is shared by parsing and
 * every dump, so the volume list order must match the order of the partitions' data in the
 * payload. Destination settings and callbacks must be set before extract is called.
 */
package com.belnerel.payloadextract;

import com.belnerel.payloadextract.proto.UpdateMetadata.PartitionUpdate;
import com.belnerel.sdatextract.Log;
import com.melretor.extstream.ExtOutputStream;
import com.melretor.extstream.RunnableWithArg;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

public class PayloadExtractor {

	/**
	 * Used when no volume list is given; names that the manifest lacks are skipped without notice.
	 */
	private static final String[] DEFAULT_VOLUMES = new String[] { "system", "vendor" };
	private CountingInputStream inputStream;
	private String[] volumes;
	private String outDir;
	private boolean force, ignoreio;
	private RunnableWithArg treebuild, info, warn, debug;

	public PayloadExtractor(InputStream inputStream) {
		this(inputStream, null);
	}

	public PayloadExtractor(InputStream inputStream, String[] volumes) {
		this.inputStream = new CountingInputStream(inputStream);
		this.volumes = (volumes == null) ? DEFAULT_VOLUMES : volumes;
	}

	public PayloadExtractor setDestParams(String outDir, boolean force, boolean ignoreio) {
		this.outDir = outDir;
		this.force = force;
		this.ignoreio = ignoreio;
		return this;
	}

	public void setExtStreamCallbacks(RunnableWithArg tree, RunnableWithArg info, RunnableWithArg warn,
			RunnableWithArg debug) {
		this.treebuild = tree;
		this.info = info;
		this.warn = warn;
		this.debug = debug;
	}

	public void extract() throws IOException {
		PayloadParser parser = new PayloadParser();
		if (!parser.parseAll(inputStream))
			throw new IOException("Wrong magic in payload");
		// The count starts anew here, since data offsets are measured from the data blob that
		// follows the header.
		inputStream.resetByteCount();
		PartitionManager pman = new PartitionManager(parser.getDeltaArchiveManifest());
		for (String part : volumes) {
			PartitionUpdate update = pman.getPartitionByName(part);
			if (update != null) {
				extractUpdate(update, part);
			}
		}
	}

	private void extractUpdate(PartitionUpdate update, String partName) throws IOException {
		OperationManager oman = new OperationManager(update);
		ExtOutputStream outputStream = new ExtOutputStream(outDir, partName, force, ignoreio);
		outputStream.setWarnCallback(warn);
		outputStream.setInfoCallback(info);
		outputStream.setTreeBuildCallback(treebuild);
		// The debug callback is attached only at log level 5 and above.
		if (Log.getLevel() > 4)
			outputStream.setDebugCallback(debug);
		oman.dumpPartition(inputStream, outputStream);
		outputStream.close();
	}
}
