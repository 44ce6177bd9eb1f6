package com.melretor.extstream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * What the parts of one stream share: the superblock, the next inode number, the tmp folder, the
 * path entries found so far and the callbacks, any of which may be null.
 */
public class PropsContainer {
	public SuperBlock superBlock;
	/** Inodes count from 1 */
	public int inodenum = 1;
	public String prefix;
	public boolean ignoreio;
	private File root, tmp;
	private Map<Integer, PathEntry> entries = new HashMap<Integer, PathEntry>();
	private RunnableWithArg treeBuild, info, debug, warn;

	/**
	 * The tree is built in outputdir/defaultvolname, which force deletes first and which is refused
	 * otherwise when it exists; file data waits in outputdir/tmpdir.
	 */
	public PropsContainer(String outputdir, String tmpdir, String defaultvolname, boolean force, boolean ignoreio)
			throws IOException {
		root = new File(outputdir, defaultvolname);
		if (root.exists()) {
			if (!force)
				throw new IOException("Output directory already exists: " + root);
			FileUtils.forceDelete(root);
		}
		tmp = new File(outputdir, tmpdir);
		Files.createDirectories(tmp.toPath());
		prefix = defaultvolname + "_";
		this.ignoreio = ignoreio;
	}

	public void setSuperBlock(SuperBlock superBlock) {
		this.superBlock = superBlock;
	}

	public File getTmp() {
		return tmp;
	}

	public void add(PathEntry entry) {
		entries.put(entry.inode, entry);
	}

	/**
	 * Builds the tree from the root directory (inode 2), then removes the tmp folder. Inodes that no
	 * directory names are left out.
	 */
	public void rebuild() throws IOException {
		call(info, "Building file tree in " + root);
		PathEntry rootEntry = entries.get(2);
		if (rootEntry == null)
			throw new IOException("Root directory not found in image");
		place(rootEntry, root);
		FileUtils.deleteDirectory(tmp);
	}

	private void place(PathEntry dir, File path) throws IOException {
		Files.createDirectories(path.toPath());
		for (Map.Entry<String, Integer> child : dir.children.entrySet()) {
			String name = child.getKey();
			PathEntry entry = entries.get(child.getValue());
			if (name.equals(".") || name.equals("..") || entry == null)
				continue;
			File target = new File(path, name);
			if (entry.isDirectory) {
				place(entry, target);
			} else if (entry.isBroken) {
				warn("Broken file: " + target);
			} else {
				try {
					Files.move(entry.getTmpFile().toPath(), target.toPath());
					call(treeBuild, target.getPath());
				} catch (IOException e) {
					if (!ignoreio)
						throw e;
					warn("File " + target + " IOException: " + e.getMessage());
				}
			}
		}
	}

	public void debug(String message) {
		call(debug, message);
	}

	public void warn(String message) {
		call(warn, message);
	}

	private static void call(RunnableWithArg fun, String message) {
		if (fun != null)
			fun.run(message);
	}

	public void setTreeBuildCallback(RunnableWithArg fun) {
		treeBuild = fun;
	}

	public void setInfoCallback(RunnableWithArg fun) {
		info = fun;
	}

	public void setDebugCallback(RunnableWithArg fun) {
		debug = fun;
	}

	public void setWarnCallback(RunnableWithArg fun) {
		warn = fun;
	}
}
