/*
 * Handles a click on a scheduled export task. While the task is still running it opens a modal
 * progress form. Once the task has ended it reports by status: error text on failure, a tip on
 * abort, and on completion it opens the download URL stored in the task data. release() lets the
 * task go only after it has ended, and both click and release query the task again on each call.
 */
package kd.isc.iscb.platform.core.dts.task;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;

public class IscExportTaskClick extends AbstractTaskClick {


    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();

        IFormView mainView = getMainView();
        if(taskInfo.isTaskEnd()){
            showMessageByStatus(e,taskInfo,mainView);
        }else{
            showProgressForm(mainView);
        }

    }

    /**
     * Only FAILED, ABORTED and COMPLETED are handled; any other end status falls through and
     * nothing is shown to the user.
     */
    private void showMessageByStatus(ClickEventArgs e,TaskInfo taskInfo,IFormView mainView) {
        String status = taskInfo.getStatus();
        if(status.equals("FAILED")) {
            String failureReason = taskInfo.getFailureReason();
            getMainView().showErrMessage(failureReason, null);
        }else if(status.equals("ABORTED")){
            getMainView().showTipNotification(String.format(ResManager.loadKDString("此任务已取消，原因：%s", "IscExportTaskClick_0", "isc-iscb-platform-core"), taskInfo.getStatusDesc()));
        }else if(status.equals("COMPLETED")){
            openUrl(e,taskInfo,mainView);
        }
    }

    /**
     * The task data is parsed as a JSON object whose "url" key holds the file location. Download
     * permission is granted for the main view's entity and service app before the URL is opened.
     * setClearTask(true) is set only on this path, so failed or aborted tasks are not cleared by
     * the click.
     */
    private void openUrl(ClickEventArgs e, TaskInfo taskInfo, IFormView mainView) {
        String data = taskInfo.getData();
        Map customData=(Map) JSON.parse(data);
        String url=D.s(customData.get("url"));
        FileUtil.addDownloadPermission(mainView.getEntityId(),url,mainView.getFormShowParameter().getServiceAppId());
        mainView.openUrl(url);
        e.setClearTask(true);
    }

    @Override
    public boolean release(){
        TaskInfo taskInfo = queryTask();
        if(taskInfo.isTaskEnd()){
            return true;
        }
        return false;
    }

    private void showProgressForm(IFormView view){
        // Returns early so that repeated clicks do not stack a second progress form over one that
        // is already open.
        if(isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        if(!StringUtils.isBlank(getJobFormInfo().getCaption())){
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        // The progress form receives the job's app id, the serialized job form info and the task
        // id through its custom params.
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr= SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid",getTaskId());
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        // Records the new form's page id through setProgressPageId once the form has been shown.
        setProgressPageId(showParameter.getPageId());
    }
}
