/*
 * Loads a solution package by number into a ResourceMapping of its main and referenced rows, and
 * the constructor does all the database reads. For a main-resource entry it then returns either
 * the row itself or the rows it depends on. Dependencies come from running DependentParser over
 * the entry's loaded data and looking the resulting keys up in the mapping.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.solution.Consts;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

/**
 * 从方案包（isc_solution_center_m）中取主资源及其依赖的资源（按依赖顺序），用于部署和导出
 */
public class DeployResourceFromSolution {

	private final ResourceMapping mapping = new ResourceMapping();

	public DeployResourceFromSolution(String solutionNumber) {
		QFilter filter = new QFilter("number", "=", solutionNumber);
		// Reads only the id first, to report a missing number before loading the full bill with
		// its entries.
		DynamicObject head = BusinessDataServiceHelper.loadSingle(Consts.ISC_SOLUTION_CENTER_M, "id", new QFilter[] { filter });
		if (head == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("方案包（%s）不存在。", "DeployResourceFromSolution_0",
					"isc-iscb-platform-core"), solutionNumber));
		}
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(head.getPkValue(), Consts.ISC_SOLUTION_CENTER_M);
		// Each row is registered under its entity name, with main rows and reference rows added
		// through separate calls.
		for (DynamicObject row : solution.getDynamicObjectCollection(Consts.MAIN_RESOURCES)) {
			mapping.addMainResMapping(getEntity(row.get(Consts.MAIN_RES_TYPE)), row);
		}
		for (DynamicObject row : solution.getDynamicObjectCollection(Consts.REF_RESOURCES)) {
			mapping.addRefResMapping(getEntity(row.get(Consts.REF_RES_TYPE)), row);
		}
	}

	/**
	 * @return 主资源分录行
	 */
	public DynamicObject loadMain(long entryId) {
		DynamicObject row = mapping.get(entryId);
		if (row == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("方案包中不存在分录（%s）。", "DeployResourceFromSolution_1",
					"isc-iscb-platform-core"), entryId));
		}
		return row;
	}

	/**
	 * @return 主资源依赖的资源分录行，被依赖的在前，不含主资源本身
	 */
	public List<DynamicObject> loadDependencies(long entryId) {
		DynamicObject main = loadMain(entryId);
		String entity = getEntity(main.get(Consts.MAIN_RES_TYPE));
		Map<String, Object> data = mapping.load(entryId);
		List<Pair<String, String>> keys = new DependentParser(entity, data, mapping).parse();
		List<DynamicObject> result = new ArrayList<DynamicObject>(keys.size());
		// The main row is skipped by identity, and a row matched by several keys is kept once, at
		// its first position.
		for (DynamicObject row : mapping.findEntryByKey(keys)) {
			if (row != main && !result.contains(row)) {
				result.add(row);
			}
		}
		return result;
	}

	/**
	 * A referenced DynamicObject in the type field gives its primary key as the entity name; a
	 * plain value is used as is.
	 */
	private static String getEntity(Object type) {
		if (type instanceof DynamicObject) {
			return D.s(((DynamicObject) type).getPkValue());
		}
		return D.s(type);
	}
}
