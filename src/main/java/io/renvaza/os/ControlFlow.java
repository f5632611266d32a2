/*
 * Builds a tree of tasks through builder callbacks, then runs it. The top of mStack is the
 * TaskSequence being filled. Each builder method adds its node to that sequence, pushes the node's
 * inner sequence, calls the Builder so that its own __block and similar calls land there, then
 * pops. The root sequence pushed in the constructor stays at the bottom; execute runs it, then
 * runs the separate __finally sequence from its completion callback.
 */
package io.renvaza.os;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * ControlFlow allows to combine {@link Task tasks} with several control flow possibilities like loop, branches, etc...
 * 
 * A ControlFlow can be {@link #execute() executed} when needed, optionally with a listener called on completion.
 *
 */
public class ControlFlow
{
    public interface CompleteListener
    {
        void onComplete(final TaskContext ctx, final Throwable cause);
    }

    public interface Builder
    {
        void build(final ControlFlow flow);
    }

    public interface PathBuilder<T>
    {
        void build(final ControlFlow flow, T element);
    }

    /**
     * The top entry receives new tasks. execute peeks it, so execute must be called outside any
     * builder callback, when only the root sequence remains.
     */
    private final Deque<TaskSequence> mStack;
    private final TaskSequence mFinally;

    /**
     * Create a new instance
     */
    public ControlFlow()
    {
        mStack = new ArrayDeque<TaskSequence>();
        mFinally = new TaskSequence();

        mStack.push(new TaskSequence());
    }

    /**
     * Finally tasks go into their own sequence whatever builder is active, so calling __finally
     * inside a nested builder still targets the end of the whole flow.
     */
    public ControlFlow __finally(final Task task)
    {
        mFinally.add(task);

        return this;
    }

    public ControlFlow __block(final Task task)
    {
        mStack.peek().add(task);

        return this;
    }

    public ControlFlow __block(final Task.TaskHandler handler)
    {
        mStack.peek().add(new Task().onExecute(handler));

        return this;
    }

    public ControlFlow __if(final TaskBranch.Condition cond, final Builder thenBuilder, final Builder elseBuilder)
    {
        final TaskSequence then = new TaskSequence();
        final TaskSequence otherwise = new TaskSequence();

        mStack.peek().add(new TaskBranch(cond, then, otherwise));

        // A null builder leaves that branch's sequence empty; the branch node is still added
        // either way.
        if (thenBuilder != null)
        {
            mStack.push(then);
            thenBuilder.build(this);
            mStack.pop();
        }

        if (elseBuilder != null)
        {
            mStack.push(otherwise);
            elseBuilder.build(this);
            mStack.pop();
        }

        return this;
    }

    public ControlFlow __for(final TaskLoop.ConditionHandler condHandler, final Builder bodyBuilder, final int maxLoops)
    {
        final TaskLoop loop = new TaskLoop(condHandler);

        mStack.peek().add(loop);

        // The body is unrolled at build time: maxLoops 3 calls bodyBuilder three times and adds
        // three separate sequences, while zero or less adds none.
        for (int i = 0; i < maxLoops; i++)
            loop.add(buildSequence(bodyBuilder));

        return this;
    }

    public <T> ControlFlow __foreach(final Iterable<T> c, final PathBuilder<T> eachBuilder)
    {
        final TaskGroup group = new TaskGroup();

        mStack.peek().add(group);

        // The Iterable is walked now, one sequence per element, so elements added to c afterward
        // are not included.
        for (T e : c)
            group.add(buildSequence(eachBuilder, e));

        return this;
    }

    public ControlFlow __para(final Builder... builders)
    {
        final TaskGroup group = new TaskGroup();

        mStack.peek().add(group);

        for (Builder b : builders)
            group.add(buildSequence(b));

        return this;
    }

    private TaskSequence buildSequence(final Builder builder)
    {
        TaskSequence sequence = new TaskSequence();

        mStack.push(sequence);
        builder.build(this);
        mStack.pop();

        return sequence;
    }

    private <T> TaskSequence buildSequence(final PathBuilder<T> builder, final T e)
    {
        TaskSequence sequence = new TaskSequence();

        mStack.push(sequence);
        builder.build(this, e);
        mStack.pop();

        return sequence;
    }

    public ControlFlow execute()
    {
        return execute(null);
    }

    public ControlFlow execute(final CompleteListener listener)
    {
        mStack.peek().onComplete(mainTask -> {
            mFinally.onComplete(finalTask -> {
                // The listener runs only after the finally sequence completes, and only when the
                // main sequence reports finished or failed. It receives the main sequence's
                // context and failure cause.
                if ((mainTask.isFinished() || mainTask.isFailed()) && listener != null)
                    listener.onComplete(mainTask.getContext(), mainTask.getFailureCause());

            }).execute();
        }).execute();

        return this;
    }
}
