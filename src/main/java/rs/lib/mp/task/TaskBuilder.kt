/*
 * Makes a new Task on demand; ThreadTask calls build() on its target thread.
 */
package rs.lib.mp.task

interface TaskBuilder {
    fun build(): Task
}
