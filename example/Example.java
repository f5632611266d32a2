/*
 * Adds up the command-line numbers on a background thread with AsyncTask and prints the sum or the
 * failure from the main thread's loop. From onPostExecute it starts a ControlFlow that multiplies
 * the same numbers into a "product" entry of the flow's shared TaskContext. Looper.loop dispatches
 * both stages and returns only when the flow's completion callback interrupts the main thread;
 * after that the process exits.
 */
import io.renvaza.os.AsyncTask;
import io.renvaza.os.ControlFlow;
import io.renvaza.os.Looper;
import io.renvaza.os.TaskContext;

import java.util.Arrays;

/**
 * Sums the numbers given in the background, then multiplies them in a ControlFlow, on the main thread's loop.
 */
public class Example {
    public static void main(String[] args) {
        new AsyncTask<String, Void, Long>() {
            @Override
            protected Long doInBackground(String... numbers) {
                long sum = 0;
                for (String number : numbers) {
                    sum += Long.parseLong(number);
                }
                return sum;
            }

            @Override
            protected void onFinish(Long sum) {
                System.out.println("sum: " + sum);
            }

            @Override
            protected void onFailure(Throwable cause) {
                System.out.println("sum failed: " + cause);
            }

            @Override
            protected void onPostExecute() {
                // AsyncTaskTest shows onPostExecute coming after onFinish or onFailure, so the
                // product is computed even when the sum failed.
                multiply(args);
            }
        }.execute(args);

        // The loop keeps dispatching until the flow's callback below interrupts this thread.
        Looper.loop();
        System.exit(0);
    }

    private static void multiply(String[] args) {
        new ControlFlow()
                .__block(task -> {
                    // Seeds the product with 1 so that each block only multiplies; with args "2"
                    // and "3" it goes 1, then 2, then 6, and with no args it stays 1.
                    task.getContext().putLong("product", 1);
                    task.finish();
                })
                .__foreach(Arrays.asList(args), (flow, number) -> flow.__block(task -> {
                    try {
                        TaskContext ctx = task.getContext();
                        ctx.putLong("product", ctx.getLong("product") * Long.parseLong(number));
                        task.finish();
                    } catch (NumberFormatException e) {
                        // A non-numeric argument fails this block; ControlFlowTest shows the
                        // remaining blocks are then skipped and the cause reaches the execute
                        // callback.
                        task.fail(e);
                    }
                }))
                .execute((ctx, cause) -> {
                    System.out.println(cause == null ? "product: " + ctx.getLong("product") : "product failed: " + cause);
                    // Ends Looper.loop in main so that System.exit can run.
                    Thread.currentThread().interrupt();
                });
    }
}
