/*
 * Posted by TaskCounter once no tracked tasks remain; it calls b() on the counter's shared billing
 * client.
 */
package app.billing;

import app.billing2.SafeTask;

class CounterDecrementTask extends SafeTask {

    final TaskCounter counter;

    CounterDecrementTask(TaskCounter counter) {
        this.counter = counter;
    }

    @Override
    public void execute() {
        counter.billingClient.b();
    }
}
