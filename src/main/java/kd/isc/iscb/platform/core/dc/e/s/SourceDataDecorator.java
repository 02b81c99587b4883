/*
 * Contract for steps that enrich or filter a source row map in place, with registerLine adding the
 * step's debugger line. The shared constants are instances of classes without fields, so they are
 * reused across rows.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;

public interface SourceDataDecorator {

	public static SourceDataDecorator SCRIPT = new ScriptDataDecorator();
	public static SourceDataDecorator ENTRY_TABLE = new EntryTableDataDecorator();
	public static SourceDataDecorator REF_TABLE = new RefTableDataDecorator();
	public static SourceDataDecorator TIMESTAMP = new TimeStampDataDecorator();

	void decorate(Map<String, Object> data, DataCopyProvider param);

	void registerLine(DataCopyParam dataCopyParam);

}
