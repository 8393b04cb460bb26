/* Stand-in for a code generator's output: a class of the package Controller. */
#ifndef CONTROLLER_H
#define CONTROLLER_H

class Controller {
public:
    Controller() : current(0) {}
    void step();
    int state() const { return current; }
private:
    int current;
};

#endif
