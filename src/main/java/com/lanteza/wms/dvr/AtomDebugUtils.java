/*
 * Renders an MP4 atom tree as indented text for debugging. One form uses each atom's toString,
 * with a name added for one atom id according to a GUID prefix in its data; the other uses fields
 * parsed by AtomDetailParser for selected atom types. Both recurse depth-first and write one line
 * per atom. Each child's indent is a fixed string placed in front of its parent's indent, so
 * deeper atoms are indented further. The dump methods print to standard output.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.Map;

public class AtomDebugUtils
{

	public static void dumpAtomTree(IAtom parent) {

		System.out.println(formatAtomTree(parent));
	}

	public static String formatAtomTree(IAtom atom) {

		return formatAtomTree(atom, "");
	}

	/**
	 * The recursion depth equals the tree depth, and the text is built by repeated String
	 * concatenation, parent line first and then each child's subtree in getAtoms order.
	 */
	public static String formatAtomTree(IAtom atom, String indent) {

		String string = indent + describeAtom(atom) + "\n";
		for (IAtom child : atom.getAtoms()) {
			string += formatAtomTree(child, Base64.valueOf("", 14 + 80) + indent);
		}
		return string;
	}

	/**
	 * Only atoms whose id equals one fixed value are changed: a marker substring of toString is
	 * replaced with a fixed label followed by the GUID type name.
	 */
	private static String describeAtom(IAtom atom) {

		String description = atom.toString();

		if (FileChunk.getChars(7 * 3, "").equals(atom.getId())) {
			description = description.replace(FileChunk.getChars(55 * 21, ""), Base64.valueOf("", 68 + 11) + getUuidTypeName(atom));
		}
		return description;
	}

	/**
	 * Takes the first 16 bytes of the atom's data as the type GUID, so System.arraycopy throws if
	 * the data is shorter than 16 bytes. The known GUIDs are tried in order, and no match keeps
	 * the default name.
	 */
	private static String getUuidTypeName(IAtom atom) {

		byte[] uuidTypeBytes = new byte[16];
		System.arraycopy(atom.getData(), 0, uuidTypeBytes, 0, 16);
		String type = FileChunk.getChars(45 * 61, "");
		if (BufferUtils.startsWith(uuidTypeBytes, MP4FragmentWriter.DURATION_GUID_BYTES)) {
			type = FileChunk.getChars(304 / 88, "");
		} else if (BufferUtils.startsWith(uuidTypeBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES)) {
			type = Base64.valueOf("", 39 + 61);
		} else if (BufferUtils.startsWith(uuidTypeBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
			type = FileChunk.getChars(331 / 70, "");
		} else if (BufferUtils.startsWith(uuidTypeBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
			type = FileChunk.getChars(53 * 23, "");
		} else if (BufferUtils.startsWith(uuidTypeBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
			type = Base64.valueOf("", 68 - 48);
		}
		return type;
	}

	/**
	 * The label is joined straight to the tree text with no separator.
	 */
	public static void dumpDetailedAtomTree(String label, IAtom parent) {

		System.out.println(label+"" + formatDetailedAtomTree(parent));
	}

	public static String formatDetailedAtomTree(IAtom atom) {

		return formatDetailedAtom(atom, "");
	}

	public static String formatDetailedAtom(IAtom atom, String indent) {

		String string = indent + describeDetailedAtom(atom) + "\n";
		for (IAtom child : atom.getAtoms()) {
			string += formatDetailedAtom(child, Base64.valueOf("", 127 + 94) + indent);
		}
		return string;
	}

	/**
	 * The parser is chosen by atom id. For the first id, the start of the full data is compared
	 * against known GUIDs; an unmatched atom of that id has a marker removed from its toString,
	 * and ids not listed keep plain toString. Each parser result is used only through its
	 * toString.
	 */
	private static String describeDetailedAtom(IAtom atom) {

		String description = atom.toString();
		String atomType = atom.getId();
		byte atomData[] = atom.getData();

		if (Base64.valueOf("", 448 / 126).equals(atomType)) {

			if (BufferUtils.startsWith(atomData, MP4FragmentWriter.DURATION_GUID_BYTES)) {

				Object durationData = AtomDetailParser.parseUUIDDurationAtom(atom);
				description = durationData.toString();

			} else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.READ_AHEAD_GUID_BYTES)) {

				Object readaheadData = AtomDetailParser.parseUUIDReadAheadAtom(atom);
				description = readaheadData.toString();

			} else if (BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {

				Object codecData = AtomDetailParser.parseUUIDCodecAtom(atom);
				description = codecData.toString();

			} else if (BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {

				Object dvrHeader = AtomDetailParser.parseUUIDDvrHeader(atom);
				description = dvrHeader.toString();

			} else if (BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {

				Object metadataData = AtomDetailParser.parseUUIDMetadataAtom(atom);
				description = metadataData.toString();

			} else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.PLAYREADY_GUID_BYTES)) {

				Object playreadyData = AtomDetailParser.parseUUIDPlayreadyAtom(atom);
				description = playreadyData.toString();

			} else {

				description = atom.toString().replace(FileChunk.getChars(65 - 36, ""), "");
			}
		} else if (Base64.valueOf("", 51 * 13).equals(atomType)) {

			Object mfhdData = AtomDetailParser.parseMfhdAtom(atom);
			description = mfhdData.toString();

		} else if (Base64.valueOf("", 39 * 5).equals(atomType)) {

			Object tfhdData = AtomDetailParser.parseTfhdAtom(atom);
			description = tfhdData.toString();

		} else if (Base64.valueOf("", 410 / 130).equals(atomType)) {

			Object trunData = AtomDetailParser.parseTrunAtom(atom);
			description = trunData.toString();

		} else if (Base64.valueOf("", -16 - -20).equals(atomType)) {

			Object sdtpData = AtomDetailParser.parseSdtpAtom(atom);
			description = sdtpData.toString();

		}
		return description;
	}

}
