// Stand-in for a non-public library type that names a parameter of SystemHelper's abstract members.
package n2;

public class u_2 {}
