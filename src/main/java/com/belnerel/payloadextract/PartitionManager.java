/*
 * Looks up partition entries in a parsed payload manifest, either by name or as a full list in the
 * manifest's own order.
 */
package com.belnerel.payloadextract;

import com.belnerel.payloadextract.proto.UpdateMetadata.DeltaArchiveManifest;
import com.belnerel.payloadextract.proto.UpdateMetadata.PartitionUpdate;

import java.util.ArrayList;
import java.util.List;

public class PartitionManager {

	private DeltaArchiveManifest deltaArchiveManifest;

	public PartitionManager(DeltaArchiveManifest manifest) {
		deltaArchiveManifest = manifest;
	}

	public List<PartitionUpdate> getPartitionList() {
		return deltaArchiveManifest.getPartitionsList();
	}

	/**
	 * Returns the first partition whose name matches exactly, or null when none does; a null name
	 * throws.
	 */
	public PartitionUpdate getPartitionByName(String name) {
		for (PartitionUpdate partition : deltaArchiveManifest.getPartitionsList()) {
			if (name.equals(partition.getPartitionName())) {
				return partition;
			}
		}
		return null;
	}

	public List<String> readPartitionsNames() {
		List<String> parts = new ArrayList<>();
		for (PartitionUpdate update : getPartitionList()) {
			parts.add(update.getPartitionName());
		}
		return parts;
	}
}
