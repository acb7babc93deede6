// Stand-in for a non-public library type that names a parameter of SystemHelper's abstract members.
package a0;

public class k_2 {}
