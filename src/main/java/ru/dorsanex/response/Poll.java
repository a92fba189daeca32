/*
 * count is a boxed Integer with a getter and setter, so it can be null or replaced after parsing.
 */
package ru.dorsanex.response;

/** One poll option; isSelected defaults to false so an option without it still renders. */
public class Poll {
    public String id;
    public String title;
    public Integer count;
    public Boolean isSelected = false;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
