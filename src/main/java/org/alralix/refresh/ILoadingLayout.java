/*
 * Contract for a refresh indicator view: callers push a State from the enum below through
 * setState, read it back with getState, query getContentSize, and report pull progress to onPull
 * as a float scale.
 */
package org.alralix.refresh;

public interface ILoadingLayout {

    enum State {
        // 无状态
        NONE,
        // 重置
        RESET,
        // 下拉刷新
        PULL_TO_REFRESH,
        // 释放刷新
        RELEASE_TO_REFRESH,
        // 刷新中
        REFRESHING,
        // 加载中
        @Deprecated
        LOADING,
        // 无更多数据
        NO_MORE_DATA
    }

    /**
     * 获取内容尺寸
     */
    public int getContentSize();

    /**
     * 当状态改变时候调用，可通过该方法处理位提示显示
     */
    public void setState(State state);

    /**
     * 获取当前状态
     */
    public State getState();

    /**
     * 下拉
     */
    public void onPull(float scaleOfLayout);
}
