/* Stand-in for a code generator's output: the component's main header. */
#ifndef MAINDEFAULTCOMPONENT_H
#define MAINDEFAULTCOMPONENT_H

int DefaultComponent_run(int steps);

#endif
