/*
 * Contract for one caption source of a media reader. It is initialised with a name and item,
 * reports whether it can provide captions, and indexes them. It also tells which languages and
 * interfaces it supports.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);

	public String getName();

	public boolean canProvideTimedText();

	public void indexTimedText();

	public List<String> getSupportedLanguageIDs();

	public boolean supportsLanguage(String languageId);

	public boolean supportsInterface(Class<?> _interface);
}
