/*
 * Combines two decorators into one, running first and then second on the same row map, so second
 * sees whatever first added or changed.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;

public class CompositeSourceDataDecorator implements SourceDataDecorator {

	private SourceDataDecorator first;
	private SourceDataDecorator second;

	public CompositeSourceDataDecorator(SourceDataDecorator first, SourceDataDecorator second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public void registerLine(DataCopyParam dataCopyParam) {
	}

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		first.decorate(data, param);
		second.decorate(data, param);
	}

}
