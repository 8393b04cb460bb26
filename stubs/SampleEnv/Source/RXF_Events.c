/* Stand-in for an installed RXF environment: a small event queue. */
#include "RXF_Events.h"

#define RXF_EVENTS_SIZE 8

static int queue[RXF_EVENTS_SIZE];
static int head = 0;
static int count = 0;

int RXF_Events_put(int event)
{
    if (count == RXF_EVENTS_SIZE) {
        return 0;
    }
    queue[(head + count) % RXF_EVENTS_SIZE] = event;
    count++;
    return 1;
}

int RXF_Events_get(void)
{
    int event;
    if (count == 0) {
        return -1;
    }
    event = queue[head];
    head = (head + 1) % RXF_EVENTS_SIZE;
    count--;
    return event;
}
