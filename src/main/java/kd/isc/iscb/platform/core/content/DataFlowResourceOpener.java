/*
 * Contract for opening the editor of the resource with a given id from a form plugin.
 */
package kd.isc.iscb.platform.core.content;

import kd.bos.form.plugin.AbstractFormPlugin;

public interface DataFlowResourceOpener {

    void openResourceEditor(long id, AbstractFormPlugin formPlugin);
}
