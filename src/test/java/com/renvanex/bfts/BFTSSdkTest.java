/*
 * Calls BFTSSdk against TaskService and checks the tasks, ads and status it reports through its
 * listeners. Each listener puts its answer into one queue, and answer() takes the next one. A list
 * or map means success, an Integer is an error code, and "accepted" means a task or ad was taken.
 * The last case feeds raw JSON strings to TaskListFactory and TaskFoctory directly.
 */
package com.renvanex.bfts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvanex.bfts.utils.DeviceInfoManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TaskService;

@RunWith(RobolectricTestRunner.class)
public class BFTSSdkTest {
    /**
     * The queue holds at most 4 answers. add() throws IllegalStateException if a fifth answer
     * arrives before any is taken.
     */
    private final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(4);

    private final GetTaskListener listListener = new GetTaskListener() {
        public void onSuccess(List<Task> taskList) {
            answers.add(taskList);
        }

        public void onFail(int errorCode, String errMsg) {
            answers.add(errorCode);
        }
    };

    private final AcceptTaskListener acceptListener = new AcceptTaskListener() {
        public void onSuccess() {
            answers.add("accepted");
        }

        public void onFail(int errorCode, String errorMsg) {
            answers.add(errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        TaskService.start();
        Application app = RuntimeEnvironment.getApplication();
        BFTSSdk.init(app);
    }

    @After
    public void tearDown() {
        DeviceInfoManager.release();
    }

    private Object answer() throws InterruptedException {
        // Waits up to 10 seconds and returns null if no listener has answered by then.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void clickedAdIsTaken() throws Exception {
        BFTSSdk.getInstance().getAds(listListener);
        List<Task> ads = (List<Task>) answer();
        assertEquals(2, ads.size());
        assertTrue(ads.get(0) instanceof ADTask);
        // The first ad comes back as an ADTask with id 201; the second is still new until it is
        // clicked.
        assertEquals(201, ads.get(0).id);
        assertEquals("New year tournament", ads.get(0).title);
        assertEquals(Task.STATUS_NEW, ads.get(1).status);

        BFTSSdk.getInstance().clickAd(acceptListener, 202);
        assertEquals("accepted", answer());
        BFTSSdk.getInstance().getAds(listListener);
        // Clicking ad 202 changes its status from STATUS_NEW to STATUS_GET on the next fetch.
        assertEquals(Task.STATUS_GET, ((List<Task>) answer()).get(1).status);
    }

    @Test
    public void unknownAdIsNotTaken() throws Exception {
        BFTSSdk.getInstance().clickAd(acceptListener, 999);
        // Id 999 is not offered, so the click fails with error code 600.
        assertEquals(600, answer());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statusListsEachTask() throws Exception {
        // Task 101 is accepted before the status request, so its status is 1 while task 102 stays
        // at 0.
        BFTSSdk.getInstance().acceptTask(acceptListener, 101);
        assertEquals("accepted", answer());
        BFTSSdk.getInstance().getTaskStatus(new GetTaskStatusListener() {
            public void onSuccess(Map<Integer, Integer> statusList) {
                answers.add(statusList);
            }

            public void onFail(int errorCode, String errMsg) {
                answers.add(errorCode);
            }
        }, 2);
        Map<Integer, Integer> status = (Map<Integer, Integer>) answer();
        assertEquals(2, status.size());
        assertEquals(Integer.valueOf(1), status.get(101));
        assertEquals(Integer.valueOf(0), status.get(102));
    }

    @Test
    public void failAnswerOrNoDataGivesNoTasks() {
        // A "fail" answer and a "success" answer without data both give an empty list.
        assertTrue(TaskListFactory.creator("{\"ret\":\"fail\",\"errorCode\":\"7\"}", Task.TYPE_DOWNLOAD).isEmpty());
        assertTrue(TaskListFactory.creator("{\"ret\":\"success\"}", Task.TYPE_DOWNLOAD).isEmpty());
        // Type 9 has no known task kind and produces a task of type TYPE_UNKNOWN.
        assertEquals(Task.TYPE_UNKNOWN, TaskFoctory.getTask(9).type);
    }
}
