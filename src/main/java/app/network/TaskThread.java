/*
 * Runs queued tasks one at a time in arrival order on this worker thread, and posts any Runnable a
 * task returns to the Handler of the thread that built the object. addTask and shutdown share the
 * queue and stop flag under one lock and wake the waiting loop.
 */
package app.network;

import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;

public class TaskThread extends Thread{

    public interface Task{
        Runnable run();
    }

    private final Handler handler = new Handler();
    private final Object lock = new Object();
    private final Queue<Task> tasks = new LinkedList<Task>();
    private boolean stopped;

    public TaskThread(){

    }

    private Task takeTask() throws InterruptedException{
        synchronized (lock){
            while((!stopped) && tasks.isEmpty()){
                lock.wait();}
            // After shutdown, tasks still queued run first; null comes back only once stopped and
            // empty, which ends run.
            return tasks.isEmpty()? null : tasks.remove();
        }
    }

    public void addTask(Task task){
        synchronized (lock){
            tasks.add(task);
            lock.notify();
        }
    }

    public void shutdown(){
        synchronized (lock){
            stopped = true;
            lock.notify();
        }
    }

    @Override
    public void run() {
        setName("WorkerThread");

        try{

            while(true){
                Task task = takeTask();

                // stopping?

                if(task == null){
                    break;
                }

                //run task and retrieve result callback, if present

                Runnable finisher = task.run();

                if(finisher != null){
                    handler.post(finisher);
                }


            }
        }catch(InterruptedException e){
            // On interrupt, finishers already posted but not yet run are removed from the Handler.
            handler.removeCallbacksAndMessages(null);
        }

    }




}
