/*
 * Scheduled-task actions for a root page: item clicks and clearing tasks by id, plus task-type
 * lookup by class name and the list of unconfirmed tasks.
 */
package kd.bos.mservice.task;

import java.util.List;
import java.util.Map;

import kd.bos.schedule.api.TaskType;

/**
 * 调度任务表单服务：任务栏按钮点击、清除任务、任务类型及未确认任务
 */
public interface SchTaskFormService {

    String taskClick(String rootPageId, String taskId, String itemKey, String params);

    String clearTasks(String rootPageId, List<String> taskIds);

    TaskType getTaskType(String className);

    List<Map<String, Object>> getUnConfirmTasks();
}
