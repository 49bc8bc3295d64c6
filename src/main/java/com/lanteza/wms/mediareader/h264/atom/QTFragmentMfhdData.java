package com.lanteza.wms.mediareader.h264.atom;

// track fragment header values (tfhd) of one track within one movie fragment
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;

	// first sample of this fragment within the track and samples added by its trun atoms so far
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;

	// true when the sample data offset is only known once the mdat atom is found
	public boolean doFileoffset = false;

	/**
	 * Only the track id is set here; the tfhd defaults stay zero until set.
	 */
	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
