// Replacement of the maker's library interface com.zhimadj.utils.ITask: a UI callback with and without a value.
package com.zhimadj.utils;

public interface ITask
{
	void execute();

	void execute(String value);
}
