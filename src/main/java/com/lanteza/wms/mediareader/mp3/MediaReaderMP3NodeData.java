package com.lanteza.wms.mediareader.mp3;

// per playlist node data of an MP3 media reader
public class MediaReaderMP3NodeData
{
}
