// Stand-in for the non-public library strategy that SystemHelper.createStrategy returns for every
// type but 1; it answers as d_2 does.
package n2

class i : d_2()
